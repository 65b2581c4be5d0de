/*
 * Reads, creates, removes, likes and copies item updates and replies through Request calls against
 * the client. Listing and lookup all run through UpdatesIterator. findById asks it for at most one
 * entry with a single id, and removal and liking do that lookup first and send their mutation only
 * when it finds something. Adds share one path that builds the RemoteUpdate from the response and,
 * when the client's "wait" flag is set, polls through WaitService until findById sees the new
 * entry. copyUpdates replays one item's updates onto another, roots before replies, so each
 * reply's parent copy already exists.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions.ClientException;
import com.galdalin.common.cli.Exceptions.RemoteRestException;
import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.iterators.UpdatesIterator;
import com.galdalin.monday.cli.objects.RemoteItem;
import com.galdalin.monday.cli.objects.RemoteUpdate;
import com.galdalin.monday.cli.requesthelpers.Request;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

public class UpdateService {
    private final MondayClient client;
    private final WaitService waitService;
    private final ItemService itemService;

    public UpdateService(MondayClient client, ItemService itemService, WaitService waitService){
        this.client=client;
        this.waitService=waitService;
        this.itemService= itemService;
    }

    public List<RemoteUpdate> getUpdateAndReplies(@Nullable RemoteItem item, int limit, RemoteUpdate.Type type, Collection<Long> ids, Pattern pattern) throws ClientException, RemoteRestException {
        return new UpdatesIterator(item, client, limit, type, ids, pattern).toList();
    }

    public List<RemoteUpdate> getUpdateAndReplies(@Nullable RemoteItem item) throws ClientException, RemoteRestException {
        // An Integer.MAX_VALUE limit, null type, empty id set and null pattern ask for all entries
        // with no type, id or pattern restriction.
        return getUpdateAndReplies(item, Integer.MAX_VALUE, null, Set.of(), null);
    }

    public Optional<RemoteUpdate> findById(RemoteItem item, Long id) throws ClientException, RemoteRestException {
        // Limit 1 with a single-id set keeps the list to at most one element; an empty list
        // becomes Optional.empty().
        var updates = getUpdateAndReplies(item, 1, null, Set.of(id), null);
        return updates.isEmpty()?Optional.empty():Optional.of(updates.get(0));
    }

    public RemoteUpdate addUpdate(RemoteItem item, String text) throws ClientException, RemoteRestException {
        var variables = Map.of("item_id", item.getId(),
                "body", text
                );
        // A null parent id marks the new entry as a root update rather than a reply.
        return addUpdateOrReply(variables, item, null);
    }

    public RemoteUpdate addReply(RemoteUpdate parentUpdate, String text) throws ClientException, RemoteRestException {
        var variables = Map.of("item_id", parentUpdate.getItemId(),
                "parent_id", parentUpdate.getId(),
                "body", text);

        // The parent's item is passed through, so addUpdateOrReply fetches the item itself only if
        // getMondayItem returns null.
        return addUpdateOrReply(variables, parentUpdate.getMondayItem(), parentUpdate.getId());
    }

    @Nonnull
    private RemoteUpdate addUpdateOrReply(Map<String, ?> variables, @Nullable RemoteItem item, @Nullable Long parentUpdateId) throws ClientException, RemoteRestException {
        var json=requestBuilder()
                .queryId(Query.updates_add)
                .variables(variables)
                .execute();
        var updateOrReply = RemoteUpdate.fromAdd(json, item, parentUpdateId);
        updateOrReply.setFieldDescriptor(client.getActionMetadata().getAvailableFieldDescriptor());
        if (client.getFlag("wait")) {
            // findById needs a RemoteItem to poll with, so without a known item it is fetched by
            // the item_id the request carried.
            var remoteItem = item != null ? item : itemService.getItemById((long)variables.get("item_id"));
            // The finder maps "not found" to null, which WaitService treats as still unavailable.
            waitService.doWaitToBeAvailable(updateOrReply, () -> findById(remoteItem, updateOrReply.getId()).orElse(null));
        }
        return updateOrReply;
    }

    public void removeAllUpdatesAndReplies(RemoteItem item) throws RemoteRestException, ClientException {
        requestBuilder()
                .queryId(Query.updates_clear)
                .variable("item_id", item.getId())
                .execute();
    }

    public Optional<RemoteUpdate> removeUpdateOrReply(RemoteItem item, long updateOrReplyId) throws RemoteRestException, ClientException {
        // Looking up first means a missing id sends no remove request, and the caller receives
        // Optional.empty() to report.
        var found = findById(item, updateOrReplyId);
        if (found.isPresent()) {
            requestBuilder()
                    .queryId(Query.updates_remove)
                    .variable("id", found.orElseThrow().getId())
                    .execute();
        }

        return found;
    }

    public Optional<RemoteUpdate> likeUpdateOrReply(RemoteItem item, long updateOrReplyId) throws RemoteRestException, ClientException {
        // Same lookup-then-mutate order as removal: the like request is sent only for an entry
        // that findById returned.
        var found = findById(item, updateOrReplyId);
        if (found.isPresent()) {
            requestBuilder()
                    .queryId(Query.updates_like)
                    .variable("id", found.orElseThrow().getId())
                    .execute();
        }
        return found;

    }


    public Map<RemoteUpdate, RemoteUpdate> copyUpdates(RemoteItem fromItem, RemoteItem toItem) throws ClientException, RemoteRestException {
        Map<Long, RemoteUpdate> addedUpdatesBySourceId = new HashMap<>();
        Map<RemoteUpdate, RemoteUpdate> addedUpdatesBySource = new HashMap<>();

        var updateAndReplies = getUpdateAndReplies(fromItem);
        // Reversed so entries are replayed in the opposite order from the iterator's. Within each
        // partition that order is kept, because partitioningBy collects in encounter order.
        Collections.reverse(updateAndReplies);
        // The key true holds root updates (type UPDATE) and false holds replies.
        Map<Boolean, List<RemoteUpdate>> byIsRootUpdate = updateAndReplies.stream()
                .collect(Collectors.partitioningBy(updateOrReply -> updateOrReply.getType() == RemoteUpdate.Type.UPDATE));

        // Create first root updates
        for (var update : byIsRootUpdate.getOrDefault(true, List.of())) {
            // Asset ids are stripped from the HTML body, and only the body without assets is
            // posted to the target item.
            var newContent = RemoteUpdateAssetIdExtractor.stripAssetIds(getHtmlBody(update));

            var added = addUpdate(toItem, newContent.getHtmlBodyWithoutAssets());
            // Keyed by source id so that replies can find the copy of their parent through
            // parent_update_id.
            addedUpdatesBySourceId.put(update.getId(), added);
            addedUpdatesBySource.put(update, added);
        }

        // Then create replies

        for (var update : byIsRootUpdate.getOrDefault(false, List.of())) {
            var newContent = RemoteUpdateAssetIdExtractor.stripAssetIds(getHtmlBody(update));
            var parentUpdateId = getParentUpdateId(update);
            // The parent must be a source entry already copied. If parent_update_id is absent or
            // not in the map, requireNonNull throws NullPointerException, copying stops, and
            // earlier copies stay on the target item.
            RemoteUpdate parentUpdate = addedUpdatesBySourceId.get(parentUpdateId);
            var added = addReply(Objects.requireNonNull(parentUpdate), newContent.getHtmlBodyWithoutAssets());
            addedUpdatesBySourceId.put(update.getId(), added);
            addedUpdatesBySource.put(update, added);
        }

        // Maps each source entry to its copy on toItem.
        return addedUpdatesBySource;
    }

    private static String getHtmlBody(RemoteUpdate update) {
        return JsonUtils.getString(update.getJson(), "body");
    }

    private static Long getParentUpdateId(RemoteUpdate update) {
        return JsonUtils.getLongOrNull(update.getJson(), "parent_update_id");
    }


    private Request.Builder requestBuilder(){
        return Request.builder(client);
    }
}
