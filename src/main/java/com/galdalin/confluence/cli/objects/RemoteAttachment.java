package com.galdalin.confluence.cli.objects;

import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

/**
 * Remote attachment; the title is the file name.
 */
public class RemoteAttachment extends RemoteContent {

    /**
     * From the JSON the server gave.
     */
    public RemoteAttachment(JSONObject json) {

        super(json);
    }

    /**
     * The media type.
     */
    public String getMediaType() {

        return JsonUtils.getString(json, "extensions", "mediaType");
    }

    /**
     * The file size in bytes.
     */
    public String getFileSize() {

        return JsonUtils.getString(json, "extensions", "fileSize");
    }

    /**
     * The version comment.
     */
    public String getComment() {

        return JsonUtils.getString(json, "extensions", "comment");
    }

    /**
     * The download address.
     */
    public String getDownloadUrl() {

        String download = JsonUtils.getStringOrNull(json, "_links", "download");
        return download == null ? "" : getLinkBase() + download;
    }

    /**
     * CSV header of the attachment list.
     */
    public static void appendCsvHeader(StringBuilder sb) {

        sb.append("\"Name\",\"Id\",\"Content id\",\"Size\",\"Type\",\"Version\",\"Creator\",\"Created\",\"Comment\",\"Url\"");
    }

    /**
     * CSV row of the attachment list, without newline.
     */
    @Override
    public void appendCsv(StringBuilder sb) {

        CliUtils.appendDoubleQuoteStringWithComma(sb, getTitle());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, container == null ? null : container.getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getFileSize());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getMediaType());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getVersion().getNumber());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getCreatorAsString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getCreated());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getComment());
        CliUtils.appendDoubleQuoteString(sb, getDownloadUrl());
    }
}
