/*
 * Reads single commits and lists the commits of a repository as pretty output, CSV rows, or a list
 * handed to RunTrackingHelper for running actions. Commits are wrapped as RemoteCommit objects,
 * which supply output, CSV fields and replacement variables from the commit JSON. getCommitList
 * and runFromCommitList share getCommitListInternal. It asks the server for a commit range through
 * until, since and merges, then filters each paged commit by author date, author name and a
 * pattern.
 */
package com.galdalin.bitbucket.cli.helpers;

import com.galdalin.bitbucket.cli.BitbucketClient;
import com.galdalin.bitbucket.cli.objects.RemoteRepository;
import com.galdalin.bitbucket.cli.requesthelpers.PagedRequestHandler;
import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.entities.AbstractEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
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
 * Commits of a repository.
 */
public class CommitHelper extends Helper {

    /**
     * A commit: {id, displayId, author:{name, emailAddress}, authorTimestamp, message, parents[]}.
     */
    protected static class RemoteCommit extends AbstractEntity {

        /**
         * Kept so setReplacementVariables can add the repository's variables before the commit's
         * own.
         */
        protected final RemoteRepository repository;
        protected final JSONObject json;

        public RemoteCommit(RemoteRepository repository, JSONObject json) {
            this.repository = repository;
            this.json = json;
        }

        public String getId() {
            return JsonUtils.getString(json, "id");
        }

        public String getAuthor() {
            return JsonUtils.getString(json, "author", "name");
        }

        public String getMessage() {
            return JsonUtils.getString(json, "message");
        }

        /**
         * authorTimestamp is compared against the start and end millisecond bounds in
         * getCommitListInternal and formatted as a long date for output.
         */
        public long getTime() {
            return JsonUtils.getLong(json, "authorTimestamp");
        }

        /**
         * Five columns in the same order as appendCsv writes them; the two must change together.
         */
        public static void appendCsvHeader(StringBuilder msg) {
            msg.append("\"Id\",\"Author\",\"Email\",\"Date\",\"Message\"");
        }

        @Override
        public void appendCsv(StringBuilder msg, DateFormatHelper dateFormatHelper) {
            CliUtils.appendDoubleQuoteStringWithComma(msg, getId());
            CliUtils.appendDoubleQuoteStringWithComma(msg, getAuthor());
            CliUtils.appendDoubleQuoteStringWithComma(msg, JsonUtils.getString(json, "author", "emailAddress"));
            CliUtils.appendDoubleQuoteStringWithComma(msg, dateFormatHelper.getLongDateAsString(getTime()));
            CliUtils.appendDoubleQuoteString(msg, getMessage());
        }

        @Override
        public void appendFormattedOutput(StringBuilder msg, DateFormatHelper dateFormatHelper) {
            PrettyUtils.appendLine(msg, "Id", getId());
            PrettyUtils.appendLine(msg, "Author", getAuthor());
            PrettyUtils.appendLine(msg, "Email", JsonUtils.getString(json, "author", "emailAddress"));
            PrettyUtils.appendLine(msg, "Date", dateFormatHelper.getLongDateAsString(getTime()));
            PrettyUtils.appendLine(msg, "Message", getMessage());
        }

        @Override
        public void setReplacementVariables(Map<String, String> replace) {
            // Repository variables go in first, so the commit entries written after them win if a
            // key is shared.
            repository.setReplacementVariables(replace);
            replace.put("commitId", getId());
            replace.put("commitAuthor", getAuthor());
        }
    }

    public CommitHelper(BitbucketClient client) {
        super(client);
    }

    /**
     * Get a commit.
     */
    public String getCommit(String project, String repository, String id, String encoding) throws ClientException, RemoteRestException {
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        DefaultRequestHelper helper = client.getRequestHelper();
        // The id is URL-encoded into the path; it is passed as given, so a short id works only if
        // the server resolves it.
        helper.makeStandardRequest(remoteRepository.getRequest() + "/commits/" + CliUtils.encode(id));
        RemoteCommit commit = new RemoteCommit(remoteRepository, helper.getResponseJson());
        commit.setReplacementVariables(client.getReplaceMap());
        StringBuilder builder = new StringBuilder();
        commit.appendFormattedOutput(builder, client.getDateFormatHelper());
        return client.standardFinishNew("Commit " + commit.getId() + " found.", builder);
    }

    /**
     * Commits reachable from branch or to (default branch when both blank) and not from from,
     * filtered on author (userId), author date range, and the pattern on the message or id.
     */
    protected List<RemoteCommit> getCommitListInternal(String project, String repository, String branch, String from, String to,
            String userId, int limit, Pattern pattern, String startDate, String endDate, String merges)
            throws ClientException, RemoteRestException {
        RemoteRepository remoteRepository = client.getRepositoryHelper().getRemoteRepository(project, repository, true);
        DateFormatHelper dates = client.getDateFormatHelper();
        // A blank start or end leaves that side open with Long.MIN_VALUE or Long.MAX_VALUE, so the
        // date test always passes on that side. Given dates are converted to milliseconds through
        // the client's date helper.
        long start = StringUtils.isBlank(startDate) ? Long.MIN_VALUE : dates.getCalendar(startDate).getTimeInMillis();
        long end = StringUtils.isBlank(endDate) ? Long.MAX_VALUE : dates.getCalendar(endDate).getTimeInMillis();
        Map<String, String> parameters = new HashMap<>();
        // to takes precedence over branch: branch "main" with to "abc123" sends until=abc123. When
        // both are blank, no until is sent at all.
        String until = StringUtils.isNotBlank(to) ? to : branch;
        if (StringUtils.isNotBlank(until)) {
            parameters.put("until", until);
        }
        // since excludes commits reachable from from; merges is passed through as given when not
        // blank.
        if (StringUtils.isNotBlank(from)) {
            parameters.put("since", from);
        }
        if (StringUtils.isNotBlank(merges)) {
            parameters.put("merges", merges);
        }
        List<RemoteCommit> list = new ArrayList<>();
        PagedRequestHandler handler = new PagedRequestHandler(this, remoteRepository.getRequest() + "/commits", parameters);
        // The date, author and pattern filters run client-side, so with few matches paging
        // continues until the pages run out.
        while (handler.hasNext() && list.size() < limit) {
            for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(handler.getNext(), "values"))) {
                RemoteCommit commit = new RemoteCommit(remoteRepository, (JSONObject) object);
                // Both date bounds are inclusive. The author name is compared ignoring case, and
                // the pattern must match the whole message or the whole id.
                if (list.size() < limit && commit.getTime() >= start && commit.getTime() <= end
                        && (StringUtils.isBlank(userId) || userId.equalsIgnoreCase(commit.getAuthor()))
                        && (pattern == null || pattern.matcher(commit.getMessage()).matches() || pattern.matcher(commit.getId()).matches())) {
                    list.add(commit);
                }
            }
        }
        return list;
    }

    /**
     * List the commits of a repository, by branch or range, author and date.
     */
    public String getCommitList(String project, String repository, String branch, String from, String to, String userId, int limit,
            Pattern pattern, String startDate, String endDate, String merges) throws ClientException, RemoteRestException {
        List<RemoteCommit> list = getCommitListInternal(project, repository, branch, from, to, userId, limit, pattern, startDate,
                endDate, merges);
        StringBuilder builder = new StringBuilder();
        // Skips the header when appending to an existing file, so the header is not repeated.
        if (!client.isExistingFileWithAppend()) {
            RemoteCommit.appendCsvHeader(builder);
            builder.append('\n');
        }
        for (RemoteCommit commit : list) {
            commit.appendCsv(builder, client.getDateFormatHelper());
            builder.append('\n');
        }
        // The count and the non-empty flag come from the filtered, limited list.
        return client.standardFinishNew(list.size() + " commits in list", list.size() > 0, builder);
    }

    /**
     * Run actions for each commit of a repository.
     */
    public String runFromCommitList(String project, String repository, String from, String to, String userId, int limit,
            Pattern pattern, String startDate, String endDate, String merges) throws ClientException, RemoteRestException {
        // An empty branch is passed, so only to decides the until sent, and the server's default
        // applies when to is blank.
        return new RunTrackingHelper(client, true).run(getCommitListInternal(project, repository, "", from, to, userId, limit,
                pattern, startDate, endDate, merges));
    }
}
