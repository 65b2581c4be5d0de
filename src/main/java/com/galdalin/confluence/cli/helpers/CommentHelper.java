/*
 * Reads, lists, adds, updates, removes and copies Confluence comments on a piece of content. Most
 * operations start from getCommentList(content, max, pattern), which pages through comments at all
 * depths and filters them by a regex; the text, CSV, run, bulk-remove and copy methods then format
 * or act on that list. New comments are created by addCommentInternal, which builds the JSON body
 * and POSTs it, and copying keeps reply threads by remembering which new id each source comment
 * received.
 */
package com.galdalin.confluence.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.cli.cli.objects.TrackingCounts;
import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.objects.ContentIdentifier;
import com.galdalin.confluence.cli.objects.RemoteComment;
import com.galdalin.confluence.cli.objects.RemoteContent;
import com.galdalin.confluence.cli.requesthelpers.RequestHelper;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@SuppressWarnings({"PMD.GodClass"})
public class CommentHelper extends ConfluenceHelper {

    public CommentHelper(ConfluenceClient cli) {
        super(cli);
    }

    // Fetches the comment with its body and returns what the client's standardFinishNew builds
    // from that body under the label "Comment source".
    public String getComment(long id) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteContent comment = getCommentInternal(id);
        return client.standardFinishNew("Comment source", comment.getContent());
    }

    // Loads the id as content of type COMMENT, with its body, through the content helper;
    // getComment, updateComment and removeComment all start here.
    public RemoteContent getCommentInternal(long id) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return client.getContentHelper().getContentWithBody(new ContentIdentifier(id), RemoteContent.ContentType.COMMENT, null, true, true);
    }

    // Renders the filtered list as readable text: a line with the creator and created time, an
    // edit note when needed, then the body; the output is flagged as having data only when at
    // least one comment was found.
    public String getComments(RemoteContent container, int max, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        final List<RemoteComment> list = getCommentList(container, max, pattern);
        final StringBuilder msg = new StringBuilder();
        // Empty for the first comment and the dashed line afterwards, so separators appear only
        // between comments and never before the first one.
        String delim = "";

        for (RemoteComment comment : list) {
            msg.append(delim).append('\n').append(comment.getCreatorAsString()).append(" added a comment on ").append(comment.getCreated(client.getDateFormatHelper()));
            // The edit note shows when a modified time exists and differs from the created time,
            // or when the modifier differs from the creator; an unedited comment by one user gets
            // no note.
            if ((comment.getModified() != null && !comment.getModified().equals(comment.getCreated())) || !comment.getModifierAsString().equals(comment.getCreatorAsString())) {
                msg.append(" - edited by ").append(comment.getModifierAsString()).append(" on ").append(comment.getModified(client.getDateFormatHelper()));
            }
            msg.append('\n').append(comment.getContent());
            delim = "\n- - - - - - - - - - - - - - - - - - - - - - - - - ";
            msg.append('\n');
        }

        final String message = "Data for " + list.size() + " comments";
        return client.standardFinishNew(message, list.size() > 0, msg);
    }

    public String addComment(RemoteContent container, String body, Long contentIdForReply, boolean convert, boolean isMarkdown) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // For a reply, the container is replaced by the parent comment's container, so the reply
        // lands on the same content as its parent whatever container the caller passed.
        if (contentIdForReply != null) {
            RemoteContent content = client.getContentHelper().getContent(new ContentIdentifier(contentIdForReply), RemoteContent.ContentType.COMMENT, null, true, true);
            container = content.getContainer();
        }
        RemoteComment comment = addCommentInternal(container, body, contentIdForReply, convert, isMarkdown);
        comment.setReplacementVariables(client);
        return getAddCommentMessage(comment);
    }

    protected String getAddCommentMessage(RemoteComment comment) {
        return "Comment with id " + comment.getId() + " added with url " + comment.getUrl() + ".";
    }

    // Builds {type:"comment", body:{storage:{value, representation:"storage"}}, container,
    // ancestors} and POSTs it to the content endpoint, returning the new comment parsed from the
    // response. A null container is rejected before any request is made.
    public RemoteComment addCommentInternal(RemoteContent container, String body, Long contentIdForReply, boolean convert, boolean isMarkdown) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        if (container == null) {
            throw new Exceptions.ClientException("Container must be provided to add a comment.");
        }

        final JSONObject json = new JSONObject();
        json.put("type", "comment");
        final JSONObject bodyJson = new JSONObject();
        json.put("body", bodyJson);
        final JSONObject inner = new JSONObject();
        bodyJson.put("storage", inner);

        // The body goes through the page helper's wiki handling first, with convert and isMarkdown
        // deciding how it is turned into storage format.
        body = client.getPageHelper().getContentWithWikiHandling(body, convert, isMarkdown, (container == null ? null : container.getId()));

        inner.put("value", body);
        inner.put("representation", "storage");

        json.put("container", container.getContainerJson());

        // Only replies get an ancestors array, holding the parent comment as its single entry;
        // without contentIdForReply the JSON has no ancestors key.
        if (contentIdForReply != null) {
            JSONArray ancestors = new JSONArray();
            json.put("ancestors", ancestors);
            JSONObject ancestor = new JSONObject();
            ancestors.add(ancestor);
            ancestor.put("id", contentIdForReply);
            ancestor.put("type", "comment");
        }

        // The request helper comes from the client, so the request type and post data are set
        // here, immediately before the request.
        final RequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(json);

        helper.makeStandardRequest(RemoteContent.getRequestBase());
        return new RemoteComment(container, helper.getResponseJsonLegacy());
    }

    public String updateComment(long id, String body, boolean convert, boolean isMarkdown) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        RemoteContent comment = getCommentInternal(id);
        String originalBody = comment.getContent();

        // The placeholder "@commentBody@" or "@contentBody@" keeps the current body and applies
        // the client's find/replace to it; any other text is new content run through wiki handling
        // against the comment's container.
        if (body.equals("@commentBody@") || body.equals("@contentBody@")) {
            body = client.findReplace(originalBody);
        } else {
            body = client.getPageHelper().getContentWithWikiHandling(body, convert, isMarkdown, comment.getContainer().getId());
        }

        final String message;

        // An unchanged body makes no update call, so repeating the same update changes nothing.
        if (body.equals(originalBody)) {
            message = "Content has not changed. Comment has id " + comment.getId() + ".";
        } else {
            client.getContentHelper().updateComment(comment, body);
            message = "Comment with id " + comment.getId() + " updated.";
        }

        return message;
    }

    public String removeComment(long id, boolean allChildren) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteContent comment = getCommentInternal(id);

        // With allChildren the work goes to removeComments(container, id), which removes this
        // comment and every comment whose parent id equals it; otherwise only this id is removed.
        if (allChildren) {
            return removeComments(comment.getContainer(), id);
        } else {
            client.getContentHelper().removeContent(id);
            return "Comment " + id + " removed.";
        }
    }

    public String removeComments(ContentIdentifier cid) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        RemoteContent container = client.getContentHelper().getContent(cid, true, true);
        return removeComments(container, null);
    }

    // Deletes the container's comments one at a time through removeComment(id, false). With
    // commentId null every comment goes; otherwise only the comment with that id and those whose
    // parent id equals it. A RemoteRestException on one comment is printed and counted and the
    // loop goes on, while a ClientException stops the loop and propagates. Any failure ends in a
    // ClientException carrying both counts instead of a return value.
    public String removeComments(RemoteContent container, Long commentId) throws Exceptions.RemoteRestException, Exceptions.ClientException {
        List<RemoteComment> comments = getCommentList(container, Integer.MAX_VALUE, null);
        TrackingCounts tc = new TrackingCounts();

        for (RemoteComment comment : comments) {
            try {
                if (commentId != null) {
                    if (commentId.equals(comment.getParentId()) || commentId.equals(comment.getId())) {
                        removeComment(comment.getId(), false);
                        tc.addGood();
                    }
                } else {
                    removeComment(comment.getId(), false);
                    tc.addGood();
                }
            } catch (Exceptions.RemoteRestException e) {
                client.getOut().println("Error removing comment with id " + comment.getId() + ". " + e.getMessage());
                tc.addBad();
            }
        }

        String msg = tc.getGoodCount() + " comments removed from content with id " + container.getId() + ". ";

        if (tc.getBadCount() > 0) {
            throw new Exceptions.ClientException(msg + tc.getBadCount() + " comments could not be removed.");
        } else {
            return msg;
        }
    }

    // Turns the counts from copyCommentsInternal into a summary; if any copy failed, that summary,
    // prefixed with the failure count, is thrown as a ClientException even when some copies
    // succeeded.
    public String copyComments(RemoteContent page, RemoteContent targetPage, String prefixText, DateFormatHelper dateFormatHelper) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        TrackingCounts tc = copyCommentsInternal(page, targetPage, prefixText, dateFormatHelper);
        final String pg = page.isBlog() ? "blog" : "page";
        String result = tc.getGoodCount() + " comments copied from " + pg + " "
                + CliUtils.quoteString(page.getTitle()) + " to " + CliUtils.quoteString(targetPage.getTitle())
                + " in space " + targetPage.getSpace().getKey() + client.getTargetMessageFragment() + ".";

        if (tc.getBadCount() > 0) {
            result = tc.getBadCount() + " comments failed to be copied. " + result;
            throw new Exceptions.ClientException(result);
        }

        return result;
    }

    // Copies each source comment to targetPage through the target client's comment helper, with
    // the expanded prefix text placed before the body. parentMap maps a source id to the new
    // target id, so a reply whose parent was copied earlier in the list is posted as a reply to
    // that copy; if the parent is not in the map, get returns null and the comment is added at top
    // level. Failed copies are counted, and printed unless quiet is set.
    public TrackingCounts copyCommentsInternal(RemoteContent page, RemoteContent targetPage, String prefixText, DateFormatHelper dateFormatHelper) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        TrackingCounts tc = new TrackingCounts();
        final boolean quiet = client.getFlag("quiet");
        Map<Long, Long> parentMap = new HashMap<>();
        List<RemoteComment> list = getCommentList(page, Integer.MAX_VALUE, null);

        for (RemoteComment sourceComment : list) {
            String body = getAugmentedPrefixText(prefixText, page, sourceComment, dateFormatHelper);
            // Wiki handling runs with convert and isMarkdown both false, against the source page
            // id, and addCommentInternal is then called with both false as well.
            body = client.getPageHelper().getContentWithWikiHandling(body + sourceComment.getContent(), false, false, page.getId());

            try {
                RemoteComment targetComment = client.getClientForTarget().getCommentHelper().addCommentInternal(targetPage, body, parentMap.get(sourceComment.getParentId()), false, false);
                parentMap.put(sourceComment.getId(), targetComment.getId());
                tc.addGood();
            } catch (Exceptions.RemoteRestException e) {
                tc.addBad();
                if (!quiet) {
                    client.getOut().println("Error copying comment with id " + sourceComment.getId() + ". " + e.getMessage());
                }
            }
        }

        return tc;
    }

    // Expands the prefix placeholders: "By @creator@ on @createdTime@ in @space@" gets the
    // creator, the created time formatted by dateFormatHelper and the page's space key, plus a
    // trailing newline so the prefix sits on its own line above the comment body. Blank text is
    // returned as given.
    public String getAugmentedPrefixText(String text, RemoteContent page, RemoteContent comment, DateFormatHelper dateFormatHelper) {
        if (StringUtils.isNotBlank(text)) {
            text = CliUtils.convertNewLine(text);
            text = text.replace("@creator@", comment.getCreatorAsString());
            text = text.replace("@createdTime@", comment.getCreated(dateFormatHelper));
            text = text.replace("@title@", page.getTitle());
            text = text.replace("@space@", page.getSpace().getKey());
            text += "\n";
        }
        return text;
    }

    // ------------------
    // runFrom...() methods: Methods that perform actions by running commands from list data
    // ------------------

    public String getCommentList(RemoteContent page, int format, DateFormatHelper dfh, int max, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        final StringBuilder msg = new StringBuilder();
        List<RemoteComment> comments = getCommentList(page, max, pattern);

        // The CSV header is written only when output is not appended to an existing file, so an
        // appended file keeps a single header row.
        if (!client.isExistingFileWithAppend()) {
            msg.append(RemoteComment.getCsvHeader(format));
            msg.append('\n');
        }

        for (RemoteComment comment : comments) {
            comment.appendCsv(msg, format, dfh);
        }

        final String message = comments.size() + " comments associated with page "
                + CliUtils.quoteString(page.getTitle()) + " in space " + page.getSpace().getKey() + ".";

        return client.standardFinishNew(message, comments.size() > 0, msg);
    }

    // Hands the filtered comments to a RunTrackingHelper and returns the string its run produces.
    public String runFromCommentList(RemoteContent page, int max, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteComment> comments = getCommentList(page, max, pattern);
        RunTrackingHelper runHelper = new RunTrackingHelper(client, true);
        return runHelper.run(comments);
    }

    // ------------------
    // Helper methods to return internal data structures or data requested by the above runFrom...() methods
    // ------------------

    public List<RemoteComment> getCommentList(RemoteContent content, int max, Pattern pattern) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Requests comments at all depths, expanding history, the storage body and version with
        // ancestors, from which RemoteComment reads creator, content and parent. The pattern must
        // match the whole body, since matches is used rather than find, and max counts only
        // comments that passed the filter.
        List<RemoteComment> result = new ArrayList<>();
        String request = content.getRequestForComment();
        Map<String, String> params = new HashMap<>();
        params.put("expand", "history,body.storage,version.content.ancestors");
        params.put("depth", "all");
        int limit = PAGE_SIZE;
        int size = limit;
        params.put("limit", Integer.toString(limit)); // Default results per query
        RequestHelper helper = client.getRequestHelper();
        int offset = 0;

        // A full chunk means more results may follow
        while (size == limit) {
            params.put("start", Integer.toString(offset));
            helper.setParameters(params);
            helper.makeStandardRequest(request);

            JSONObject o = helper.getResponseJsonLegacy();
            JSONArray results = JsonUtils.getJsonArray(JsonUtils.getString(o, "results"));
            // size is the item count of this response; with limit L, responses of L, L and 3 items
            // request start 0, L and 2L, and the 3 ends the loop. An empty or missing results
            // array also ends it, whatever size says.
            size = JsonUtils.getInteger(o, "size");

            if (results == null || results.isEmpty()) {
                break;
            }

            for (Object obj : results) {
                // Entries that are not JSON objects are skipped and not counted toward max.
                if (!(obj instanceof JSONObject)) {
                    continue;
                }
                RemoteComment comment = new RemoteComment(content, (JSONObject) obj);
                if (pattern != null) {
                    if (!pattern.matcher(comment.getContent()).matches()) {
                        continue;
                    }
                }
                result.add(comment);

                // This check and the one after the inner loop end both loops as soon as max is
                // reached; because the check follows the add, a max of zero or less still yields
                // the first match.
                if (result.size() >= max) {
                    break;
                }
            }

            if (result.size() >= max) {
                break;
            }

            // The offset advances by the page size, not by the number kept, because filtered-out
            // comments still take server positions.
            offset += limit;
        }

        return result;
    }
}
