/*
 * Lists and adds comments on a build result through REST. The list call asks for the comments to
 * be expanded, reads the comment array from the response and writes one CSV row per comment
 * (author, formatted creation date, content) after an optional header row. The add call posts a
 * JSON body with a single content element, taken from the comment or from a file. Both calls use
 * the client's request helper, and the list result is finished by the client together with a count
 * message.
 */
package com.galdalin.bamboo.cli.helpers;

import com.galdalin.bamboo.cli.BambooClient;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Comments of a build result.
 */
public class CommentHelper extends Helper {

    public CommentHelper(BambooClient client) {
        super(client);
    }

    /**
     * List the comments.
     */
    public String getCommentList(String buildResultKey) throws ClientException, RemoteRestException {
        DefaultRequestHelper helper = client.getRequestHelper();
        // The expand parameter asks the server to include the comment objects under
        // comments.comment, which is the path the loop below reads.
        helper.setParameters("?expand=comments.comment");
        helper.makeStandardRequest("/result/" + CliUtils.encode(buildResultKey) + "/comment");
        StringBuilder builder = new StringBuilder();
        // The header row is left out when appending to an existing file, so that file keeps a
        // single header.
        if (!client.isExistingFileWithAppend()) {
            builder.append("\"Author\",\"Date\",\"Comment\"\n");
        }
        int count = 0;
        for (Object object : JsonUtils.getJsonArray(JsonUtils.getString(helper.getResponseJson(), "comments", "comment"))) {
            JSONObject json = (JSONObject) object;
            CliUtils.appendDoubleQuoteStringWithComma(builder, JsonUtils.getString(json, "author"));
            CliUtils.appendDoubleQuoteStringWithComma(builder, client.getDateFormatHelper().getJsonDateAsString(
                    JsonUtils.getString(json, "creationDate"), true));
            CliUtils.appendDoubleQuoteString(builder, JsonUtils.getString(json, "content"));
            builder.append('\n');
            count++;
        }
        // The flag is whether any row was written; an empty result gives the message "0 comments
        // in list" and false.
        return client.standardFinishNew(count + " comments in list", count > 0, builder);
    }

    /**
     * Add a comment, or the content of a file when no comment is given.
     */
    public String addComment(String buildResultKey, String comment, String file, String encoding) throws ClientException, RemoteRestException {
        // A non-blank comment wins, and the file is read only when the comment is blank and a file
        // is named. For example, comment "" with file notes.txt reads the file. Null for both
        // leaves content null, and the check below throws.
        String content = StringUtils.isNotBlank(comment) || StringUtils.isBlank(file) ? comment : client.getFileAsString(file, encoding);
        if (StringUtils.isBlank(content)) {
            throw new ClientException("A comment or file is required.");
        }
        DefaultRequestHelper helper = client.getRequestHelper();
        helper.setRequestType(DefaultRequestHelper.RequestType.POST);
        helper.setPostData(JsonUtils.getElementJson("content", content));
        helper.makeStandardRequest("/result/" + CliUtils.encode(buildResultKey) + "/comment");
        return "Comment added to " + buildResultKey + ".";
    }
}
