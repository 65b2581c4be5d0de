package com.galdalin.jira.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.FileUtilities;
import com.galdalin.jira.cli.I18n;
import com.galdalin.jira.cli.JiraClient;
import com.galdalin.jira.cli.objects.CopyResult;
import com.galdalin.jira.cli.objects.RemoteComment;
import com.galdalin.jira.cli.objects.RemoteIssue;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Adds, updates, gets, lists and removes issue comments. A comment may be visible to a project role or a group only.
 */
public class CommentHelper extends RestHelper {
    private static final int MAX_RESULTS = 100;

    public CommentHelper(JiraClient client) {
        super(client);
    }

    /**
     * Action: add a comment; a blank comment is read from the file parameter.
     */
    public String addComment(String issue, String comment, String role, String group) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String body = StringUtils.isBlank(comment) ? FileUtilities.getFileAsString(client.getRequiredFileParameter(), client.getIn(), client.getEncodingParameter()) : comment;
        JSONObject json = send(RequestType.POST, getRequest(issue), getJson(body, role, group));
        setReplacementVariables(json, "commentId", "id");
        client.setReferenceReplacement(value(json, "id"));
        return client.getText(I18n.completion_comments_add, value(json, "id"), issue);
    }

    /**
     * Add the comment parameter, when given, to an issue that was just made or changed.
     */
    public void addCommentForCombinedOperation(String issueKey) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if (StringUtils.isNotBlank(client.getString("comment"))) {
            send(RequestType.POST, getRequest(issueKey), getJson(client.getString("comment"), client.getString("role"), client.getString("group")));
        }
    }

    /**
     * Action: remove a comment.
     */
    public String removeComment(String issue, long id) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        send(RequestType.DELETE, getRequest(issue) + "/" + id, null);
        return "Comment " + id + " removed from issue " + issue + ".";
    }

    /**
     * Action: a comment as labelled lines.
     */
    public String getComment(String issue, long id) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteComment comment = new RemoteComment(getJson(getRequest(issue) + "/" + id, null));
        StringBuilder builder = new StringBuilder();
        comment.appendFormatted(builder, client.getDateFormatHelper());
        return client.standardFinishNew("Comment " + id + " of issue " + issue, builder);
    }

    /**
     * Action: update the body or visibility of a comment; null values are left as they are.
     */
    public String updateComment(String issue, long id, String comment, String role, String group) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        send(RequestType.PUT, getRequest(issue) + "/" + id, getJson(comment, role, group));
        return "Comment " + id + " of issue " + issue + " updated.";
    }

    /**
     * Action: the comments of the issue parameter as CSV.
     */
    public String getCommentList() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String issue = client.getRequiredString("issue");
        List<JSONObject> list = getCommentListInternal(issue, client.getInt("limit"), client.getRegexPattern());
        DateFormatHelper dates = client.getDateFormatHelper();
        for (JSONObject json : list) {
            json.put("created", dates.getJsonDateAsString(value(json, "created"), true));
            json.put("updated", dates.getJsonDateAsString(value(json, "updated"), true));
        }
        return finishCsv(list.size() + " comments in list for issue " + issue, list,
            new String[] {"Id", "Author", "Created", "Updated", "Visibility", "Body"}, "id", "author.displayName", "created", "updated", "visibility.value", "body");
    }

    /**
     * Action: the comments of the issue parameter as labelled lines.
     */
    public String getComments() throws Exceptions.ClientException, Exceptions.RemoteRestException {
        String issue = client.getRequiredString("issue");
        List<JSONObject> list = getCommentListInternal(issue, client.getInt("limit"), client.getRegexPattern());
        StringBuilder builder = new StringBuilder();
        for (JSONObject json : list) {
            new RemoteComment(json).appendFormatted(builder, client.getDateFormatHelper());
            builder.append('\n');
        }
        return client.standardFinishNew(list.size() + " comments for issue " + issue, list.size() > 0, builder);
    }

    /**
     * Action: run the action lines for each comment.
     */
    public String runFromCommentList(String issue, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new RunTrackingHelper(client, true).run(entries(getCommentListInternal(issue, limit, pattern), "commentId", "id", "comment", "body"));
    }

    /**
     * The comments of an issue whose bodies match the pattern, up to the limit, paging through the comments.
     */
    protected List<JSONObject> getCommentListInternal(String issue, int limit, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return pages(getRequest(issue), Map.of(), "comments", limit, pattern, "body", MAX_RESULTS);
    }

    /**
     * The comment JSON: the body when given and the visibility for a role or group.
     */
    private static JSONObject getJson(String body, String role, String group) {
        JSONObject json = new JSONObject();
        if (body != null) {
            json.put("body", body);
        }
        if (StringUtils.isNotBlank(role) || StringUtils.isNotBlank(group)) {
            JSONObject visibility = new JSONObject();
            visibility.put("type", StringUtils.isNotBlank(role) ? "role" : "group");
            visibility.put("value", StringUtils.isNotBlank(role) ? role : group);
            json.put("visibility", visibility);
        }
        return json;
    }

    /**
     * The comment request of an issue.
     */
    private static String getRequest(String issue) {
        return "/issue/" + issue + "/comment";
    }

    /**
     * Copy the comments of an issue to another, with their visibility.
     *
     * @param useTarget Copy to the issue on the target server when one is given.
     */
    public String copyComments(CopyResult result, RemoteIssue from, RemoteIssue to, boolean useTarget, boolean throwOnError)
            throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JiraClient target = useTarget ? client.getClientForTarget() : client;
        return copyAll(result, CopyResult.KEY.COMMENTS, getCommentListInternal(from.getKey(), Integer.MAX_VALUE, null), to.getKey(), I18n.completion_comments_copy2,
            throwOnError, comment -> target.getCommentHelper().send(RequestType.POST, getRequest(to.getKey()),
                getJson(value(comment, "body"), "role".equals(value(comment, "visibility.type")) ? value(comment, "visibility.value") : null,
                    "group".equals(value(comment, "visibility.type")) ? value(comment, "visibility.value") : null)));
    }
}
