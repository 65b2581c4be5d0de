/*
 * Lists and purges the trashed content of one space. getTrashListInternal asks the REST content
 * resource for trashed pages and then trashed blog posts, and filters them by id, title, pattern
 * and limit. The CSV list, the run and the purge all build on that one list, and removeTrash
 * deletes each listed item with a delete carrying the trashed status.
 */
package com.galdalin.confluence.cli.helpers;

import com.galdalin.cli.cli.helpers.RunTrackingHelper;
import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.CliUtils;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.confluence.cli.ConfluenceClient;
import com.galdalin.confluence.cli.objects.ContentIdentifier;
import com.galdalin.confluence.cli.objects.RemoteContent;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

/**
 * The trash of a space: list, run and purge.
 */
public class TrashHelper extends ConfluenceHelper {

    /**
     * Helper for the client.
     */
    public TrashHelper(ConfluenceClient client) {

        super(client);
    }

    /**
     * The trashed pages and blog posts of the space, filtered by title, or just the one of the title or id.
     */
    protected List<RemoteContent> getTrashListInternal(ContentIdentifier cid, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        List<RemoteContent> list = new ArrayList<>();
        // Pages are read before blog posts, so the limit fills with pages first: limit 3 with two
        // trashed pages and five trashed blog posts gives both pages and the first blog post.
        for (String type : new String[] {"page", "blogpost"}) {
            for (JSONObject json : getResults("content", params("spaceKey", cid.getSpace(), "type", type, "status", "trashed",
                    "expand", "space,version,history"), Integer.MAX_VALUE)) {
                RemoteContent content = RemoteContent.getInstance(json);
                // An id in the identifier decides alone; otherwise a null or empty title keeps
                // every item, and any other title must match exactly and case-sensitively.
                boolean wanted = cid.getId() != null ? cid.getId().equals(content.getId()) :
                    cid.getTitle() == null || cid.getTitle().isEmpty() || cid.getTitle().equals(content.getTitle());
                // Status and type are checked again on each returned item, so only entries the
                // server reports as trashed and of the requested type are kept.
                if ("trashed".equals(JsonUtils.getString(json, "status")) && type.equals(JsonUtils.getString(json, "type")) && wanted &&
                        list.size() < limit && matches(content.getTitle(), pattern, null)) {
                    list.add(content);
                }
            }
        }
        return list;
    }

    /**
     * CSV list of the trash of a space.
     */
    public String getTrashList(ContentIdentifier cid, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        List<RemoteContent> list = getTrashListInternal(cid, limit, pattern);
        StringBuilder sb = new StringBuilder();
        // The header is skipped when appending to an existing file, so the file keeps a single
        // header.
        if (!client.isExistingFileWithAppend()) {
            sb.append("\"Type\",");
            RemoteContent.appendContentIdentifierCsvHeader(sb);
            sb.append("\"Modified\"\n");
        }
        for (RemoteContent content : list) {
            CliUtils.appendDoubleQuoteStringWithComma(sb, String.valueOf(content.getType()));
            content.appendContentIdentifierCsv(sb);
            CliUtils.appendDoubleQuoteString(sb, content.getModified());
            sb.append('\n');
        }
        return client.standardFinishNew(list.size() + " trash items in list for space " + cid.getSpace(), list.size() > 0, sb);
    }

    /**
     * Run the action of the run parameters for each trashed item.
     */
    public String runFromTrashList(ContentIdentifier cid, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        return new RunTrackingHelper(client, true).run(getTrashListInternal(cid, limit, pattern));
    }

    /**
     * Purge one trashed item (by title or id), or all the trash of the space.
     */
    public String removeTrash(ContentIdentifier cid) throws ClientException, RemoteRestException {

        // No limit and no pattern are passed, so every item that fits the identifier is purged.
        List<RemoteContent> list = getTrashListInternal(cid, Integer.MAX_VALUE, null);
        // Only when the identifier represents a page is an empty result an error; otherwise an
        // empty trash just reports 0 trash items removed.
        if (cid.representsPage() && list.isEmpty()) {
            throw new ClientException("Trash item " + (cid.getId() != null ? cid.getId() : CliUtils.quoteString(cid.getTitle())) +
                " not found in space " + cid.getSpace() + ".");
        }
        for (RemoteContent content : list) {
            // Items are deleted one by one, so a failing delete stops the loop with the earlier
            // items already gone.
            request(RequestType.DELETE, "content/" + content.getId(), params("status", "trashed"), null);
        }
        return list.size() + " trash items removed from space " + cid.getSpace() + ".";
    }
}
