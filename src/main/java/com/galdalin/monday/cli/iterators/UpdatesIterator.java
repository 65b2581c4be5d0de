/*
 * Iterates over update records, either for one parent item or for the whole account, fetching them
 * page by page with the newest first. The query is chosen once in the constructor, and each
 * fetched page goes through flatJsonArray, which places replies beside their updates and tags each
 * one with an item id and the id of the update it answers. select then keeps only entries whose id
 * is in the requested set and whose type matches. The base class check, which includes the name
 * pattern, runs after those two.
 */
package com.galdalin.monday.cli.iterators;

import com.galdalin.common.cli.utils.JsonUtils;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.objects.RemoteItem;
import com.galdalin.monday.cli.objects.RemoteUpdate;

import java.util.Collection;
import java.util.HashSet;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

public class UpdatesIterator extends BaseIterator<RemoteUpdate, RemoteItem> {
    /**
     * Requested update ids; when the set is empty, every id passes.
     */
    private final Set<Long> ids;
    /**
     * Required update type; null accepts every type.
     */
    private final RemoteUpdate.Type type;

    public UpdatesIterator(final RemoteItem parent, final MondayClient api, final int limit,
                           final RemoteUpdate.Type type, final Collection<Long> ids,
                           final Pattern namePattern) {
        super(api, parent, limit, namePattern, true, pagedQuery(api, parent));
        // Copied into a set so that the contains lookup in select is a hash lookup.
        this.ids = new HashSet<>(ids);
        this.type = type;
    }

    @Override
    protected boolean select() {
        final boolean matchIds = ids == null || ids.isEmpty() || ids.contains(nextEntry.getId());
        final boolean matchType = type == null || type == nextEntry.getType();
        // super.select() runs only after both the id check and the type check pass.
        return matchIds && matchType && super.select();
    }

    private static PagedQuery pagedQuery(final MondayClient api, final RemoteItem parent) {
        // A null parent lists updates across the account instead of for a single item.
        return parent != null ? queryByItem(api, parent) : queryWithoutItem(api);
    }

    private static PagedQuery queryByItem(final MondayClient api, final RemoteItem parent) {
        // Passes the parent item's id as the ids variable and reads the updates nested under items
        // in the response.
        return PageNumberBasedQuery.pageNumberBuilder(api)
            .query(Query.updates_by_items)
            .baseVariable("newest_first", true)
            .baseVariable("ids", parent.getId())
            .jsonArrayPath("items", "updates")
            .postProcessor(UpdatesIterator::flatJsonArray)
            .build();
    }

    private static PageNumberBasedQuery queryWithoutItem(final MondayClient api) {
        return PageNumberBasedQuery.pageNumberBuilder(api)
            .query(Query.updates)
            .baseVariable("newest_first", true)
            .jsonArrayPath("updates")
            .postProcessor(UpdatesIterator::flatJsonArray)
            .build();
    }

    /**
     * Post-processor for every page: turns the nested update/reply tree into a single flat array
     * that the base iterator can walk.
     */
    private static JSONArray flatJsonArray(final JSONArray updatesRoot) {
        final JSONArray collectedUpdatesAndReplies = new JSONArray();
        collectUpdatesAndReplies(updatesRoot, null, null, collectedUpdatesAndReplies);
        return collectedUpdatesAndReplies;
    }

    private static void collectUpdatesAndReplies(final JSONArray inputArray,
                                                 final Long parentItemId,
                                                 final Long parentUpdateId,
                                                 final JSONArray collectedUpdatesAndReplies) {
        // Depth-first, so each object is added before its own replies. For example, update 5 on
        // item 9 with a reply 7 that has no item_id yields [5 (item 9, parent null), 7 (item 9,
        // parent 5)]. Elements that are not JSON objects are skipped.
        for (final Object obj : inputArray) {
            if (obj instanceof JSONObject) {
                final JSONObject inputJson = (JSONObject) obj;
                // An object's own item_id wins; otherwise it inherits the enclosing update's item
                // id, which keeps replies tied to their item.
                final Long itemId = Optional.ofNullable(JsonUtils.getLongOrNull(inputJson, "item_id")).orElse(parentItemId);
                inputJson.put("item_id", itemId);
                // Top-level updates get null here; replies get the id of the update they belong
                // to.
                inputJson.put("parent_update_id", parentUpdateId);
                collectedUpdatesAndReplies.add(inputJson);
                if (inputJson.containsKey("replies")) {
                    // Recurses with the item id just written into this object, so grand-replies
                    // inherit an already-resolved item id.
                    collectUpdatesAndReplies(
                        Objects.requireNonNull(JsonUtils.getJsonArray(inputJson, "replies")),
                        JsonUtils.getLong(inputJson, "item_id"),
                        JsonUtils.getLong(inputJson, "id"),
                        collectedUpdatesAndReplies
                    );
                }
            }
        }
    }

    @Override
    protected RemoteUpdate getNewInstance(final JSONObject json, final RemoteItem parent) {
        return new RemoteUpdate(json, parent);
    }

}
