package com.galdalin.confluence.cli.objects;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;

import org.json.simple.JSONObject;

/**
 * Remote comment; its parent comment is the last ancestor.
 */
public class RemoteComment extends RemoteContent {

    /**
     * From the JSON the server gave, in its container.
     */
    public RemoteComment(RemoteContent container, JSONObject json) {

        super(json);
        if (container != null) {
            this.container = container;
        }
        if (this.container != null && space == null) {
            space = this.container.getSpace();
        }
    }

    /**
     * CSV header of the comment list; above 1 adds the content.
     */
    public static String getCsvHeader(int outputFormat) {

        return "\"Id\",\"Parent id\",\"Creator\",\"Created\",\"Modifier\",\"Modified\",\"Url\"" +
            (outputFormat > 1 ? ",\"Content\"" : "");
    }

    /**
     * CSV row of the comment list, ending with a newline.
     */
    public void appendCsv(StringBuilder sb, int outputFormat, DateFormatHelper dateFormatHelper) throws ClientException {

        CliUtils.appendDoubleQuoteStringWithComma(sb, getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getParentIdString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getCreatorAsString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getCreated(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(sb, getModifierAsString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getModified(dateFormatHelper));
        CliUtils.appendDoubleQuoteString(sb, getUrl());
        if (outputFormat > 1) {
            sb.append(',');
            CliUtils.appendDoubleQuoteString(sb, getContent());
        }
        sb.append('\n');
    }
}
