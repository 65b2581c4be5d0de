/*
 * Represents a page as a RemoteContent that also reads its position from the JSON "extensions"
 * section and writes CSV rows for page lists. appendCsvHeader and addCsvForPageList take the same
 * sense value and must be given the same one so the columns line up. A sense above 2 adds space
 * key and space name columns. A sense of 998 or more adds tiny URL, labels, position, editor and
 * editor migration, and exactly 999 also adds the content. getParent narrows the inherited parent
 * to a page.
 */
package com.galdalin.confluence.cli.objects;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.common.cli.helpers.DateFormatHelper;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;

import org.json.simple.JSONObject;

/**
 * Remote {@code Page}
 *
 */
public class RemotePage extends RemoteContent {

    public RemotePage(final ContentIdentifier cid) {
        super(cid);
    }

    public RemotePage(final JSONObject obj) {
        super(obj);

        // The position is read as a string from extensions.position and converted to an Integer,
        // with null as the fallback.
        position = CliUtils.getInteger(JsonUtils.getStringOrNull(obj, "extensions", "position"), null);
    }


    public static void appendCsvHeader(final StringBuilder sb, final int sense) {

        // For example, sense 2 gives 9 base columns plus 4 name/key columns, 13 in total. Sense
        // 999 adds space, the 5 extras, content and space name, 21 in total.
        if (sense > 2) {
            sb.append("\"Space\",");
        }
        sb.append("\"Title\",\"Id\",\"Parent id\",\"Author\",\"Created\",\"Modifier\",\"Modified\",\"Version\",\"Url\"");
        if (sense >= 998) {
            sb.append(",\"Tiny Url\",\"Labels\",\"Position\",\"Editor\",\"Editor Migration\"");
            if (sense == 999) {
                sb.append(",\"Content\"");
            }
        }
        if (sense > 2) {
            sb.append(",\"Space name\"");
        }
        sb.append(",\"Author name\",\"Author key\",\"Modifier name\",\"Modifier key\"");
    }

    public void addCsvForPageList(final StringBuilder sb, final int sense, DateFormatHelper dateFormatHelper) {
        if (sense > 2) {
            // The space must be set whenever sense is above 2.
            CliUtils.appendDoubleQuoteStringWithComma(sb, getSpace().getKey());
        }
        CliUtils.appendDoubleQuoteStringWithComma(sb, getTitle());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getIdString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getParentIdString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getCreatorAsString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getCreated(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(sb, getModifierAsString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getModified(dateFormatHelper));
        CliUtils.appendDoubleQuoteStringWithComma(sb, getVersion().getNumber());
        // The URL is written without a trailing comma, so each optional section below starts with
        // its own comma.
        CliUtils.appendDoubleQuoteString(sb, getUrl());
        if (sense >= 998) {
            sb.append(',');
            CliUtils.appendDoubleQuoteStringWithComma(sb, getTinyUrl());
            CliUtils.appendDoubleQuoteStringWithComma(sb, getLabelSetAsString());
            CliUtils.appendDoubleQuoteStringWithComma(sb, getPosition());
            CliUtils.appendDoubleQuoteStringWithComma(sb, getEditor());
            CliUtils.appendDoubleQuoteString(sb, getEditorMigration());
            if (sense == 999) {
                sb.append(',');
                CliUtils.appendDoubleQuoteString(sb, getContent());
            }
        }
        if (sense > 2) {
            sb.append(',');
            CliUtils.appendDoubleQuoteString(sb, getSpace().getName());
        }
        // The four name/key columns always end the row. The last one is written without a comma,
        // and then the newline follows.
        sb.append(',');
        CliUtils.appendDoubleQuoteStringWithComma(sb, getCreatorDisplayNameAsString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getCreatorKeyAsString());
        CliUtils.appendDoubleQuoteStringWithComma(sb, getModifierDisplayNameAsString());
        CliUtils.appendDoubleQuoteString(sb, getModifierKeyAsString());
        sb.append('\n');
    }

    @Override
    public RemotePage getParent() throws Exceptions.ClientException {
        // A parent that is not a page, including a null parent, yields null.
        if (super.getParent() instanceof RemotePage) {
            return (RemotePage) super.getParent();
        } else {
            return null;
        }
    }
}
