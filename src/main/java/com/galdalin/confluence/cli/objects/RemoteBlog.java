/*
 * Builds a blog post from the server's JSON and writes it as one CSV row of a blog list. A header
 * method provides column names that line up with that row. Both methods take the same
 * outputFormat: above 2 adds a leading Space column, and exactly 999 adds a trailing Content
 * column.
 */
package com.galdalin.confluence.cli.objects;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;

import org.json.simple.JSONObject;

/**
 * Remote blog post.
 */
public class RemoteBlog extends RemoteContent {

    /**
     * From the JSON the server gave.
     */
    public RemoteBlog(JSONObject json) {

        super(json);
    }

    /**
     * CSV header of the blog list; above 2 adds the space, 999 the content.
     */
    public static void appendCsvHeader(StringBuilder sb, int outputFormat) {

        // This test must match the one in appendCsv, or the header and the rows fall out of step.
        if (outputFormat > 2) {
            sb.append("\"Space\",");
        }
        // There is no trailing comma because Url is the last column unless Content follows.
        sb.append("\"Title\",\"Id\",\"Posting date\",\"Author\",\"Created\",\"Modifier\",\"Modified\",\"Version\",\"Url\"");
        // Only 999 adds Content. Format 3 gives 10 columns, and 999 gives 11 (Space, the 9 fixed
        // columns, and Content).
        if (outputFormat == 999) {
            sb.append(",\"Content\"");
        }
    }

    /**
     * CSV row of the blog list, without newline.
     */
    public void appendCsv(StringBuilder sb, int outputFormat, DateFormatHelper dateFormatHelper) throws ClientException {

        if (outputFormat > 2) {
            CliUtils.appendDoubleQuoteStringWithComma(sb, getSpaceKey());
        }
        CliUtils.appendDoubleQuoteStringWithComma(sb, getTitle());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getIdString());
        // The posting date is written in the client's date format, or "" when there is no creation
        // date.
        CliUtils.appendDoubleQuoteStringWithComma(sb, getPostingDate(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(sb, getCreatorAsString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getCreated(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(sb, getModifierAsString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getModified(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(sb, getVersion().getNumber());
        // Url is written without a comma, so the comma for Content is appended only in the 999
        // case.
        CliUtils.appendDoubleQuoteString(sb, getUrl());
        if (outputFormat == 999) {
            sb.append(',');
            CliUtils.appendDoubleQuoteString(sb, getContent());
        }
    }
}
