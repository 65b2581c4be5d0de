/*
 * Wraps one commit taken from a repository's commit JSON and renders it as CSV, as indented text,
 * or as template replacement variables. The constructor reads the hash, message, date, author,
 * type and self link, and keeps the owning repository so that rows and variables can also carry
 * repository and workspace data. A CSV row is built by chaining the workspace, repository and
 * author summary writers ahead of the commit's own columns, so appendCsvHeader and appendCsv must
 * keep the same column order. The static request helpers build REST paths under the repository's
 * own request path.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import com.galdalin.common.cli.entities.KeyNameEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Map;

import org.json.simple.JSONObject;

public class RemoteCommit extends KeyNameEntity {

    public static final String APPROVE = "approve";
    public static final String UNAPPROVE = "unapprove";

    protected RemoteRepository repository;
    protected RemoteUser author;
    protected String type;
    protected String url;
    protected String date;

    public static final String ENTITY_NAME = "Commit";

    /**
     * The listing path uses the plural commits segment, while getRequest uses the singular commit
     * segment followed by the URL-encoded hash.
     */
    public static String getRequestBase(RemoteRepository repo) {
        return repo.getRequest() + "/commits";
    }

    public static String getRequest(RemoteRepository repo, String commit) {
        return repo.getRequest() + "/commit/" + CliUtils.encode(commit);
    }

    /**
     * The hash becomes the key and the message becomes the name, so KeyNameEntity lookups and
     * generic output use them. The author is read as a string at author.user and turned into a
     * JSON object, and it is wrapped only when that gives non-null. Otherwise author stays null,
     * which both CSV writers handle by writing empty author columns.
     */
    public RemoteCommit(RemoteRepository repository, JSONObject json) {
        this.repository = repository;
        setKey(JsonUtils.getString(json, "hash"));
        setName(JsonUtils.getString(json, "message"));
        setDate(JsonUtils.getString(json, "date"));
        JSONObject authorJson = JsonUtils.getJson(JsonUtils.getString(json, "author", "user"));
        if (authorJson != null) {
            author = new RemoteUser(authorJson);
        }
        setType(JsonUtils.getString(json, "type"));
        setUrl(JsonUtils.getString(json, "links", "self", "href"));
    }

    @Override
    public void setReplacementVariables(Map<String, String> replaceMap) {

        // Commit keys are put first and repository and workspace values are added after them, so
        // if either writes the same key, its value replaces the one set here.
        replaceMap.put("commit", getKey());
        replaceMap.put("commitMessage", getName());

        if (repository != null) {
            repository.setReplacementVariables(replaceMap);
            if (repository.getWorkspace() != null) {
                repository.getWorkspace().setReplacementVariables(replaceMap);
            }
        }

    }

    /**
     * Column order is workspace, repository, the author columns labelled Author, commit hash,
     * message and date, and finally URL. appendCsv writes its values in this same order.
     */
    public static void appendCsvHeader(StringBuilder builder) {
        RemoteWorkspace.appendCsvSummaryHeader(builder);
        RemoteRepository.appendCsvSummaryHeader(builder);
        RemoteUser.appendCsvSummaryHeader(builder, "Author");
        RemoteCommit.appendCsvSummaryHeader(builder);
        builder.append(",\"URL\"");
    }

    @Override
    public void appendCsv(StringBuilder builder, DateFormatHelper dateFormatHelper) {
        // Expects a repository with a workspace to be set. A missing author gets empty author
        // columns, written the same way as in appendCsvSummary.
        getRepository().getWorkspace().appendCsvSummary(builder);
        getRepository().appendCsvSummary(builder);
        if (getAuthor() == null) {
            builder.setLength(builder.length() - 1);
            RemoteUser.appendCsvSummaryEmpty(builder);
            builder.append(",");
        } else {
            getAuthor().appendCsvSummary(builder);
        }

        // Hash, message and formatted date each end with a comma, while the URL is the last column
        // and gets none.
        CliUtils.appendDoubleQuoteStringWithComma(builder, getKey());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getDate(dateFormatHelper));
        CliUtils.appendDoubleQuoteString(builder, getUrl());
    }

    public static void appendCsvSummaryHeader(StringBuilder builder) {
        builder.append("\"Commit\",\"Commit Message\",\"Commit Date\"");
    }

    /**
     * Writes only the author and commit columns, with no workspace, repository or URL, and the
     * date at the end has no trailing comma.
     */
    public void appendCsvSummary(StringBuilder builder, DateFormatHelper dateFormatHelper) {
        if (author == null) {
            // Replace the last character of the builder before writing empty author fields
            builder.setLength(builder.length() - 1);
            // After the trim, the empty author columns and a comma follow, so the hash still comes
            // after a separator as in the other branch.
            RemoteUser.appendCsvSummaryEmpty(builder);
            builder.append(",");
        } else {
            author.appendCsvSummary(builder);
        }
        CliUtils.appendDoubleQuoteStringWithComma(builder, getKey());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteString(builder, getDate(dateFormatHelper));
    }

    /**
     * Writes three empty fields first, then the empty author block.
     */
    public static void appendCsvEmpty(StringBuilder builder) {
        CliUtils.appendEmptyFields(builder, 3);
        RemoteUser.appendCsvSummaryEmpty(builder);
    }

    @Override
    public void appendFormattedOutput(StringBuilder builder, DateFormatHelper dateFormatHelper) {

        PrettyUtils.appendLine(builder, ENTITY_NAME, getKey());
        PrettyUtils.appendLine(builder, "Message", getName());
        PrettyUtils.appendLine(builder, "Date", getDate(dateFormatHelper));
        PrettyUtils.appendLine(builder, "URL", getUrl());

        // The repository and author summaries are added at level 0 only when set, so a commit
        // built without them still prints its own four lines.
        if (getRepository() != null) {
            getRepository().appendFormattedOutputSummary(builder, 0);
        }
        if (getAuthor() != null) {
            getAuthor().appendFormattedOutputSummary(builder, 0, "Author");
        }

    }

    /**
     * Writes a heading line with an empty value at the given level, then the four fields one level
     * deeper. For level 1, the fields print at level 2.
     */
    public void appendFormattedOutputSummary(StringBuilder builder, DateFormatHelper dateFormatHelper, int level) {

        PrettyUtils.appendLine(builder, ENTITY_NAME, "", level);
        PrettyUtils.appendLine(builder, ENTITY_NAME, getKey(), level + 1);
        PrettyUtils.appendLine(builder, "Message", getName(), level + 1);
        PrettyUtils.appendLine(builder, "Date", getDate(dateFormatHelper), level + 1);
        PrettyUtils.appendLine(builder, "URL", getUrl(), level + 1);

    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDate() {
        return date;
    }

    public String getDate(DateFormatHelper dateFormatHelper) {
        return dateFormatHelper.getJsonDateAsString(date, true);
    }

    public void setDate(String date) {
        this.date = date;
    }

    public RemoteRepository getRepository() {
        return repository;
    }

    public void setRepository(RemoteRepository repository) {
        this.repository = repository;
    }

    public RemoteUser getAuthor() {
        return author;
    }

    public void setAuthor(RemoteUser author) {
        this.author = author;
    }


}
