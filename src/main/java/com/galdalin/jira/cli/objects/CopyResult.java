package com.galdalin.jira.cli.objects;

import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The outcome of copying an issue's parts: per kind of part, how many were copied and how many failed, and which
 * subtasks were cloned to which.
 */
public class CopyResult {

    /**
     * The kinds of parts copied, with the messages for copied and failed counts.
     */
    public enum KEY {

        SUBTASKS(I18n.completion_subtasks_copy, I18n.error_subtasks_copy),
        ATTACHMENTS(I18n.completion_attachments_copy, I18n.error_attachments_copy),
        LINKS(I18n.completion_links_copy, I18n.error_links_failed),
        REMOTELINKS(I18n.completion_remotelinks_copy, I18n.error_remotelinks_copy),
        COMMENTS(I18n.completion_comments_copy, I18n.error_comments_copy),
        WATCHERS(I18n.completion_watchers_copy, I18n.error_watchers_copy),
        WORKLOGS(I18n.completion_worklogs_copy, I18n.error_worklogs_copy),
        PROPERTIES(I18n.completion_properties_copy, I18n.error_properties_copy);

        private final I18n copied;
        private final I18n failed;

        KEY(I18n copied, I18n failed) {

            this.copied = copied;
            this.failed = failed;

        }
    }

    protected final RemoteIssue issue;
    protected final Map<KEY, Integer> successCounts = new EnumMap<>(KEY.class);
    protected final Map<KEY, Integer> failedCounts = new EnumMap<>(KEY.class);
    protected final Map<String, String> subtaskCloneMap = new LinkedHashMap<>();

    public CopyResult(RemoteIssue issue) {

        this.issue = issue;

    }

    /**
     * The issue copied to.
     *
     * @return The issue, or null.
     */
    public RemoteIssue getIssue() {

        return issue;

    }

    /**
     * Record that a subtask was cloned.
     *
     * @param from The original subtask.
     * @param to The clone.
     */
    public void addSubtaskClone(RemoteIssue from, RemoteIssue to) {

        subtaskCloneMap.put(from.getKey(), to.getKey());

    }

    /**
     * Original subtask key to clone key.
     *
     * @return The map.
     */
    public Map<String, String> getSubtaskCloneMap() {

        return subtaskCloneMap;

    }

    public void incrementSuccessCount(KEY key) {

        successCounts.merge(key, 1, Integer::sum);

    }

    public void incrementFailedCount(KEY key) {

        failedCounts.merge(key, 1, Integer::sum);

    }

    public int getSuccessCount(KEY key) {

        return successCounts.getOrDefault(key, 0);

    }

    public boolean hasFailed(KEY key) {

        return failedCounts.getOrDefault(key, 0) > 0;

    }

    public boolean hasFailed() {

        return !failedCounts.isEmpty();

    }

    public boolean wasSuccessful() {

        return !hasFailed();

    }

    /**
     * The message for the failures of a kind, with a leading blank.
     *
     * @param client The client (for the message texts).
     * @param key The kind.
     * @return The message, or "" without failures.
     */
    public String getFailedMessage(JiraClient client, KEY key) {

        return hasFailed(key) ? " " + client.getText(key.failed, failedCounts.get(key)) : "";

    }

    /**
     * The counts as a message: failures always, copies on request, each kind only when it has a count unless
     * zero counts are asked for.
     *
     * @param client The client (for the message texts).
     * @param withIssue Start with the key of the issue copied to.
     * @param withCopied Add the copied counts.
     * @param withZero Add kinds with no count too.
     * @return The message.
     */
    public String getMessage(JiraClient client, boolean withIssue, boolean withCopied, boolean withZero) {

        StringBuilder builder = new StringBuilder();
        if (withIssue && issue != null) {
            builder.append(issue.getKey()).append(':');
        }
        for (KEY key : KEY.values()) {
            if (withCopied && (withZero || getSuccessCount(key) > 0)) {
                builder.append(builder.length() == 0 ? "" : " ").append(client.getText(key.copied, getSuccessCount(key)));
            }
            builder.append(getFailedMessage(client, key));
        }
        return builder.toString().trim();

    }

    /**
     * Add the counts and subtask clones of another result to this one.
     *
     * @param other The other result.
     */
    public void mergeResults(CopyResult other) {

        other.successCounts.forEach((key, count) -> successCounts.merge(key, count, Integer::sum));
        other.failedCounts.forEach((key, count) -> failedCounts.merge(key, count, Integer::sum));
        subtaskCloneMap.putAll(other.subtaskCloneMap);

    }
}
