/*
 * Represents one branch parsed from branch JSON and linked to its owning repository, and formats
 * it as a CSV row or as indented text. The constructor takes the name, the default merge strategy,
 * and the target commit's hash, message and author user UUID. CSV rows are prefixed with the
 * workspace and repository summaries in the same order appendCsvHeader writes their headers.
 * Replacement variables chain from branch to repository to workspace, and static helpers build the
 * branch REST path from the repository request.
 */
package com.galdalin.bitbucketcloud.cli.objects;

import com.galdalin.common.cli.entities.NameEntity;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.common.cli.utils.PrettyUtils;

import java.util.Map;

import org.json.simple.JSONObject;

public class RemoteBranch extends NameEntity
{
    protected RemoteRepository repository;
    protected String           mergeStrategy, targetCommit, targetCommitMessage, targetCommitAuthor;

    public RemoteBranch(RemoteRepository repository, JSONObject branchJson)
    {
        super(JsonUtils.getString(branchJson, "name"));

        // save repository and get MergeStrategy
        this.repository = repository;
        setMergeStrategy(JsonUtils.getString(branchJson, "default_merge_strategy"));

        // get LatestCommit/Message/Author from target object and save
        setLatestCommit(JsonUtils.getString(JsonUtils.getJson(branchJson, "target"), "hash"));
        setLatestCommitMessage(JsonUtils.getString(JsonUtils.getJson(branchJson, "target"), "message"));
        // The stored author is the UUID under target.author.user, not a display name, so output
        // shows that UUID.
        setLatestCommitAuthor(JsonUtils.getString(JsonUtils.getJson(JsonUtils.getJson(JsonUtils.getJson(branchJson, "target"), "author"), "user"), "uuid"));
    }

    // helpers
    @Override
    public void setReplacementVariables(Map<String, String> replaceVariables)
    {
        // add branch and then add up the chain
        replaceVariables.put("branch", getName());
        // The branch variable goes in first, then the repository's and the workspace's. Each of
        // those is skipped when it is absent.
        if (repository != null)
        {
            repository.setReplacementVariables(replaceVariables);
            if (repository.getWorkspace() != null) repository.getWorkspace().setReplacementVariables(replaceVariables);
        }
    }

    public static void appendCsvHeader(StringBuilder builder)
    {
        // Header order must stay in step with appendCsv: workspace summary, repository summary,
        // then the four branch columns.
        RemoteWorkspace.appendCsvSummaryHeader(builder);
        RemoteRepository.appendCsvSummaryHeader(builder);
        // The last column has no trailing comma, matching the final appendDoubleQuoteString call
        // in appendCsv.
        builder.append("\"")
                .append("Branch").append("\",\"")
                .append("Merge Strategy").append("\",\"")
                .append("Target Commit").append("\",\"")
                .append("Target Commit Author").append("\"");
    }
    
    @Override
    public void appendCsv(StringBuilder builder, DateFormatHelper dateHelper)
    {
        // workspace and repository summaries come first
        getRepository().getWorkspace().appendCsvSummary(builder);
        getRepository().appendCsvSummary(builder);
        // The CSV carries the name, merge strategy, commit hash and author UUID. The commit
        // message appears only in the formatted output.
        CliUtils.appendDoubleQuoteStringWithComma(builder, getName());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getMergeStrategy());
        CliUtils.appendDoubleQuoteStringWithComma(builder, getLatestCommit());
        CliUtils.appendDoubleQuoteString(builder, getLatestCommitAuthor());
    }

    // update formatted output from NameEntity and make this a little more structured
    @Override
    public void appendFormattedOutput(StringBuilder builder, DateFormatHelper dateHelper)
    {
        PrettyUtils.appendLine(builder, "Branch", getName()); PrettyUtils.appendLine(builder, "Merge Strategy", getMergeStrategy());
        // "Target Commit" is written as an empty-valued heading, and its commit, message and
        // author follow at indent level 1, before the repository summary at level 0.
        PrettyUtils.appendLine(builder, "Target Commit", ""); PrettyUtils.appendLine(builder, "Commit", getLatestCommit(), 1);
        PrettyUtils.appendLine(builder, "Message", getLatestCommitMessage(), 1); PrettyUtils.appendLine(builder, "Author", getLatestCommitAuthor(), 1);
        if (getRepository() != null) getRepository().appendFormattedOutputSummary(builder, 0);
    }
    /**
     * Branch formatting uses no dates, so a fresh default DateFormatHelper is enough here.
     */
    @Override
    public void appendFormattedOutput(StringBuilder builder) { appendFormattedOutput(builder, new DateFormatHelper()); }

    // standard getters and setters
    public String getMergeStrategy() { return mergeStrategy; }
    public void setMergeStrategy(String mergeStrategy) { this.mergeStrategy = mergeStrategy; }

    public RemoteRepository getRepository() { return repository; }
    public void setRepository(RemoteRepository repository) { this.repository = repository; }

    /**
     * These accessors read and write the target* fields filled from the "target" object in the
     * constructor.
     */
    public String getLatestCommit() { return targetCommit; }
    public void setLatestCommit(String commit) { this.targetCommit = commit; }

    public String getLatestCommitMessage() { return targetCommitMessage; }
    public void setLatestCommitMessage(String commitMessage) { this.targetCommitMessage = commitMessage; }

    public String getLatestCommitAuthor() { return targetCommitAuthor; }
    public void setLatestCommitAuthor(String commitAuthor) { this.targetCommitAuthor = commitAuthor; }
    
    // static helper methods
    public static String getRequestBase(RemoteRepository repository) { return(repository.getRequest() + "/refs/branches"); }
    /**
     * The path is the repository request plus "/refs/branches/" plus the branch name, which is
     * passed through CliUtils.encode before being appended.
     */
    public static String getRequest(RemoteRepository repository, String branch) { return(getRequestBase(repository) + "/" + CliUtils.encode(branch)); }
}
