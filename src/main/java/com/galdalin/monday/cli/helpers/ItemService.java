/*
 * Issues item queries and mutations for the command line: each method builds a fresh Request with
 * a Query id and named variables, executes it through the client, and turns the returned JSON into
 * RemoteItem objects where there is one. Column values are sent as a serialized JSON string.
 * Adding and duplicating can poll through WaitService until the new item can be fetched by id.
 * Aside from the client and the wait service, nothing is kept between calls.
 */
package com.galdalin.monday.cli.helpers;

import com.galdalin.common.cli.Exceptions;
import com.galdalin.monday.cli.MondayClient;
import com.galdalin.monday.cli.enums.Query;
import com.galdalin.monday.cli.iterators.ItemIterator;
import com.galdalin.monday.cli.objects.RemoteBoard;
import com.galdalin.monday.cli.objects.RemoteGroup;
import com.galdalin.monday.cli.objects.RemoteItem;
import com.galdalin.monday.cli.requesthelpers.Request;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONObject;

public class ItemService {

    /**
     * Variable names shared by several queries, so that each query receives the same keys.
     */
    private static final String VARIABLE_ITEM_ID = "item_id";
    private static final String VARIABLE_BOARD_ID = "board_id";
    private static final String VARIABLE_GROUP_ID = "group_id";
    private static final String VARIABLE_COLS_MAPPING = "columns_mapping";
    private static final String VARIABLE_SUBITEMS_COLS_MAPPING = "subitems_columns_mapping";

    private final MondayClient client;
    private final WaitService waitService;

    public ItemService(MondayClient client, WaitService waitService) {
        this.client = client;
        this.waitService = waitService;
    }

    /**
     * A new builder per call keeps variables from one request out of the next.
     */
    private Request.Builder requestBuilder() {
        return Request.builder(client);
    }

    public RemoteItem getItemById(long id) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = requestBuilder()
                .queryId(Query.items_by_ids)
                .variable("ids", id)
                .execute();
        return RemoteItem.getInstanceFromItemQueryResult(json);
    }

    /**
     * Lists the whole board without a pattern or row filtering and then matches locally, so an
     * item is found no matter what filters are configured.
     */
    public RemoteItem getItemByIdOrName(RemoteBoard board, String idOrName) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        List<RemoteItem> list = getItemList(board, Integer.MAX_VALUE, null, false);
        return RemoteItem.findByNameOrId(idOrName, list);
    }

    /**
     * A null board or group becomes a null variable. When waiting, the board is passed to
     * WaitService and the probe is getItemById on the new id.
     */
    public RemoteItem addItem(RemoteBoard board, String name, RemoteGroup group, Map<String, ?> fieldValues, boolean wait, boolean createLabelsIfMissing) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = requestBuilder()
                .queryId(Query.items_add)
                .variable("name", name)
                .variable("column_values", serializeValues(fieldValues))
                .variable(VARIABLE_BOARD_ID, board == null ? null : board.getId())
                .variable(VARIABLE_GROUP_ID, group == null ? null : group.getIdString())
                .variable("create_labels_if_missing", createLabelsIfMissing)
                .execute();
        RemoteItem item = RemoteItem.getInstanceFromAdd(json, board);
        if (wait) {
            waitService.doWaitToBeAvailable(board, () -> this.getItemById(item.getId()));
        }
        return item;
    }

    @Nonnull
    private static String serializeValues(Map<String, ?> fieldValues) {
        // Reuse the map directly when it already is a JSONObject
        JSONObject jsonObject = fieldValues instanceof JSONObject ? (JSONObject) fieldValues : new JSONObject(fieldValues);
        return jsonObject.toString();
    }

    public void updateItem(RemoteItem item, @Nullable String name, Map<String, ?> fieldValues, boolean createLabelsIfMissing) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        // Copying into a new map keeps the caller's map unchanged when "name" is added; the new
        // name travels as an ordinary column value.
        Map<String, Object> columnValues = new HashMap<>(fieldValues);
        if (StringUtils.isNotBlank(name)) {
            columnValues.put("name", name);
        }
        requestBuilder()
                .queryId(Query.items_update)
                .variable(VARIABLE_BOARD_ID, item.getParent().getId())
                .variable(VARIABLE_ITEM_ID, item.getId())
                .variable("column_values", serializeValues(columnValues))  // hard to make a map disappear as is, so serialize it
                .variable("create_labels_if_missing", createLabelsIfMissing)
                .execute();
    }

    public void moveItemToGroup(RemoteItem item, RemoteGroup group) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        requestBuilder()
                .queryId(Query.items_move_to_group)
                .variable(VARIABLE_ITEM_ID, item.getId())
                .variable(VARIABLE_GROUP_ID, group.getIdString())
                .execute();
    }

    public void removeItemById(Long id) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        requestBuilder()
                .queryId(Query.items_remove)
                .variable("id", id)
                .execute();
    }

    /**
     * allowRowFiltering is passed to ItemIterator together with the limit and pattern.
     */
    public List<RemoteItem> getItemList(RemoteBoard board, int limit, Pattern pattern, boolean allowRowFiltering) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        return new ItemIterator(client, board, limit, pattern, allowRowFiltering).toList();
    }

    /**
     * The "with_updates" variable carries copyUpdates. Unlike addItem, the wait is keyed on the
     * new item itself rather than on the board.
     */
    public RemoteItem duplicateItem(RemoteItem fromItem, RemoteBoard toBoard, boolean copyUpdates, boolean doWait) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        JSONObject json = requestBuilder()
                .queryId(Query.items_duplicate)
                .variable(VARIABLE_BOARD_ID, toBoard.getId())
                .variable(VARIABLE_ITEM_ID, fromItem.getId())
                .variable("with_updates", copyUpdates)
                .execute();
        RemoteItem item = RemoteItem.getInstanceFromCopy(json, toBoard);
        if (doWait) {
            waitService.doWaitToBeAvailable(item, () -> this.getItemById(item.getId()));
        }
        item.setParent(toBoard);  // for convenience, set newly created item parent without refetching.
        return item;
    }

    /**
     * Null or empty mappings are sent as null variables through toJsonMappingArg.
     */
    public void moveItemToBoard(RemoteItem fromItem, RemoteBoard toBoard, RemoteGroup toGroup, @Nullable Map<String, String> columnIdMappings, @Nullable Map<String, String> subcolumnIdMappings) throws Exceptions.ClientException, Exceptions.RemoteRestException {
        requestBuilder()
                .queryId(Query.items_move_to_board)
                .variable(VARIABLE_ITEM_ID, fromItem.getId())
                .variable(VARIABLE_BOARD_ID, toBoard.getId())
                .variable(VARIABLE_GROUP_ID, toGroup.getIdString())
                .variable(VARIABLE_COLS_MAPPING, toJsonMappingArg(columnIdMappings))
                .variable(VARIABLE_SUBITEMS_COLS_MAPPING, toJsonMappingArg(subcolumnIdMappings))
                .execute();
    }

    /**
     * Turns {"a": "b"} into [{"source": "a", "target": "b"}], one entry per mapping. Map.of throws
     * NullPointerException on a null key or value.
     */
    private static List<Map<String, String>> toJsonMappingArg(Map<String, String> columnIdMappings) {
        if (columnIdMappings == null || columnIdMappings.isEmpty()) {
            return null;
        }
        return columnIdMappings.entrySet().stream()
                .map(e -> Map.of(
                    "source", e.getKey(),
                    "target", e.getValue()
                )).collect(Collectors.toList());
    }
}
