/*
 * Adds or removes a user's watch on content or on a space, and lists the users watching either
 * one. Each public method first decides from the ContentIdentifier whether it names one piece of
 * content (by id or title), in which case the content is fetched, or a space, in which case the
 * space key is looked up. The watcher list is built once in getWatchListInternal, and both the CSV
 * listing and the run-per-watcher action use it, so they share the same filtering and limit rules.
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
import com.galdalin.confluence.cli.objects.RemotePage;
import com.galdalin.confluence.cli.objects.RemoteUser;
import com.galdalin.remote.cli.requesthelpers.DefaultRequestHelper.RequestType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

/**
 * Watches of content and spaces.
 */
public class WatchHelper extends ConfluenceHelper {

    /**
     * Helper for the client.
     */
    public WatchHelper(ConfluenceClient client) {

        super(client);
    }

    /**
     * Add or remove a user's watch (the current user when none is given) of content (and its children or descendants)
     * or of a space.
     */
    public String addOrRemoveWatch(ContentIdentifier cid, String userId, String userKey, boolean descendents, boolean children, boolean add)
            throws ClientException, RemoteRestException {

        // When both userId and userKey are blank, the watch is for the current user; otherwise the
        // named user is looked up.
        RemoteUser user = StringUtils.isAllBlank(userId, userKey) ? client.getUserHelper().getCurrentUser() :
            client.getUserHelper().getUserInternal(userId, userKey, null, true, true);
        // Cloud users are sent as accountId and server users as key, and both values come from
        // getUserKey.
        Map<String, String> params = user.isCloud() ? params("accountId", user.getUserKey()) : params("key", user.getUserKey());
        // The same request path is used for both directions: POST adds the watch and DELETE
        // removes it.
        RequestType type = add ? RequestType.POST : RequestType.DELETE;
        String what;
        int count = 0;
        if (cid.representsPage()) {
            RemoteContent content = client.getContentHelper().getContent(cid, null, null, true, true);
            // The list starts with the content's own id. It is copied into an ArrayList so that
            // descendant ids can be appended.
            List<Long> ids = new ArrayList<>(List.of(content.getId()));
            if (children || descendents) {
                // The descendents flag is passed on to appendDescendentList, so it decides how
                // deep the list of pages below goes.
                for (RemotePage page : client.getPageHelper().appendDescendentList(new ArrayList<>(), content.getId(), descendents, 1)) {
                    ids.add(page.getId());
                }
            }
            for (Long id : ids) {
                request(type, "user/watch/content/" + id, params, null);
                // The count includes the content itself.
                count++;
            }
            // For example, 4 requests give "and 3 pages below it"; a single request adds no
            // suffix.
            what = CliUtils.quoteString(content.getTitle()) + (count > 1 ? " and " + (count - 1) + " pages below it" : "");
        }
        else {
            String space = client.getSpaceHelper().getRemoteSpace(cid.getSpace(), true).getKey();
            request(type, "user/watch/space/" + space, params, null);
            what = "space " + space;
        }
        return "Watch " + (add ? "added to " : "removed from ") + what + " for user " + CliUtils.quoteString(user.getName()) + ".";
    }

    /**
     * The watchers of content, or of a space.
     */
    protected List<RemoteUser> getWatchListInternal(ContentIdentifier cid, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        // For content the request is content/{id}/notification/created; for a space it is
        // space/{key}/watch.
        String request = cid.representsPage() ? "content/" + client.getContentHelper().getContent(cid, null, null, true, true).getId() +
            "/notification/created" : "space/" + client.getSpaceHelper().getRemoteSpace(cid.getSpace(), true).getKey() + "/watch";
        List<RemoteUser> list = new ArrayList<>();
        // Every result is fetched, with no server limit, and the limit is applied locally after
        // the pattern filter.
        for (JSONObject json : getResults(request, params(), Integer.MAX_VALUE)) {
            JSONObject watcher = JsonUtils.getJson(json, "watcher");
            // An entry may wrap the user under "watcher"; otherwise the entry itself is read as
            // the user.
            RemoteUser user = new RemoteUser(watcher != null ? watcher : json);
            // The limit counts only matching users. With limit 2, the first two matches are kept,
            // and later entries are still read but skipped.
            if (list.size() < limit && matches(user.getName(), pattern, null)) {
                list.add(user);
            }
        }
        return list;
    }

    /**
     * CSV list of watchers.
     */
    public String getWatchList(ContentIdentifier cid, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        List<RemoteUser> list = getWatchListInternal(cid, limit, pattern);
        // The count in the summary is the list size after the limit.
        return finishCsvList(list, RemoteUser::appendCsvHeader, list.size() + " watchers in list");
    }

    /**
     * Run the action of the run parameters for each watcher.
     */
    public String runFromWatchList(ContentIdentifier cid, int limit, Pattern pattern) throws ClientException, RemoteRestException {

        return new RunTrackingHelper(client, true).run(getWatchListInternal(cid, limit, pattern));
    }
}
